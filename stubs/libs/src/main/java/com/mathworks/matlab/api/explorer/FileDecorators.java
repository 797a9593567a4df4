/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): where a provider says how decorations are computed. */
package com.mathworks.matlab.api.explorer;

import com.mathworks.util.Converter;
import com.mathworks.util.DeferrableRetriever;

public interface FileDecorators {
    <T> void set(FileDecoration<T> decoration, DeferrableRetriever<T> retriever);

    <S, T> void set(FileDecoration<T> target, FileDecoration<S> source, Converter<S, T> converter);
}
