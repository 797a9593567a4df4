/*
 * Stand-in for the maker's library: the base editor kit of the code editor, a plain-text kit whose lines
 * do not wrap. The language kits extend it and report their MIME type from getContentType().
 */
package com.mathworks.widgets.text;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class MWKit extends DefaultEditorKit {

    private static final ViewFactory LINES = new ViewFactory() {
        public View create(Element element) {
            return new PlainView(element);
        }
    };

    @Override
    public ViewFactory getViewFactory() {
        return LINES;
    }
}
