package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import json.SerializableBase;

/**
 * The search results of one kind ({@code category}, e.g. topics or magazines).
 */
public class SearchResultCategory extends SerializableBase {
    public String category;
    public String categoryTitle;
    public List<SearchResultItem> searchResultItems = new ArrayList<>();
}
