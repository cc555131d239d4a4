// Stand-in for Brigadier's completion result: texts that replace the input from a start position.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(int start, List<String> texts) {
}
