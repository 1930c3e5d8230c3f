/*
 * Shows a bordered list of clickable text items, scrolling once it passes 200px, and passes the
 * text of the clicked item to a handler given at construction. Each call to setSuggestions
 * replaces the whole list, and each item gets its own hover highlight and click listener.
 */
package com.velbetec.acilia.daemon;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.function.Consumer;

public class SuggestionSelector extends VerticalLayout {

    /**
     * May be null, in which case clicks on items do nothing instead of failing.
     */
    private final Consumer<String> selectionHandler;

    public SuggestionSelector(Consumer<String> selectionHandler) {
        this.selectionHandler = selectionHandler;
        setWidth("100%");
        setPadding(false);
        setSpacing(false);
        setMargin(false);
        getStyle()
                .set("border", "1px solid #ccc")
                .set("border-radius", "4px")
                .set("background-color", "white")
                .set("max-height", "200px")
                .set("overflow-y", "auto");
    }

    public void setSuggestions(List<String> suggestions) {
        // Clearing first keeps repeated calls from piling up stale items; an empty list leaves the
        // selector blank.
        removeAll();
        for (var suggestion : suggestions) {
            add(createSuggestionItem(suggestion));
        }
    }

    private Component createSuggestionItem(String suggestion) {
        var item = new Div();
        item.setText(suggestion);
        item.setWidthFull();
        item.getStyle()
                .set("padding", "8px 12px")
                .set("cursor", "pointer")
                .set("transition", "background-color 0.2s");

        // Highlight the item on hover
        item.getElement()
                .addEventListener("mouseover", e -> item.getStyle().set("background-color", "#f5f5f5"));

        item.getElement()
                .addEventListener("mouseout", e -> item.getStyle().set("background-color", "white"));

        // The lambda captures this item's own string, so the handler receives exactly the text
        // shown.
        item.addClickListener(e -> {
            if (selectionHandler != null) {
                selectionHandler.accept(suggestion);
            }
        });
        return item;
    }
}
