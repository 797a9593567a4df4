package com.mathworks.project.impl.table;

/**
 * Identifies those {@link Object items} that match a search text.
 */
public interface PropertyTableSearchPredicate<T>
{
    /**
     * Returns whether the specified {@link Object item} matches the {@link String searchText}.
     * 
     * @param item data object that is checked against the search text.
     * @param searchText the {@link String} capturing the search conditions.
     * 
     * @return <code>true</code> if the {@link Object item} matches.
     */
    boolean accept(T item, String searchText);
}
