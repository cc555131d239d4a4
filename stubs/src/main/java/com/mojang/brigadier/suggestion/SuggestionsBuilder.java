// Stand-in for Brigadier's suggestion collector.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final int start;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public SuggestionsBuilder suggest(String text) {
        // Adds every text; Brigadier skips one equal to the remaining input.
        texts.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(start, List.copyOf(texts)));
    }
}
