/*
 * Implemented by pages that filter their content by a search keyword.
 */
package com.cynenia.phone.ui.ext;

public interface Searchable {
    public void onSearchRequested(String keyword);
}
