// Stand-in for brigadier's CommandDispatcher: walks the command tree word by word to run a
// command, or to complete its last word. A node whose requirement fails is not there.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Unlike Brigadier's, the message holds the whole input before the marker, whatever the cursor
     * position, while Brigadier shows at most the ten characters read before the error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(reader, source, arguments, false);
        if (node.getCommand() == null) {
            throw unknown(reader);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** @return the completions for the last, partly typed word of the input */
    public List<String> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<String> result = new ArrayList<>();
        try {
            CommandNode<S> node = walk(reader, source, arguments, true);
            String partial = reader.getRemaining();
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.getType() == null) {
                    // Literals are matched to the typed prefix case-sensitively here, while
                    // Brigadier compares them in lower case.
                    if (child.getName().startsWith(partial)) {
                        result.add(child.getName());
                    }
                } else if (child.getCustomSuggestions() != null) {
                    result.addAll(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, arguments),
                            new SuggestionsBuilder(partial)).join().getList());
                }
            }
        } catch (CommandSyntaxException ignored) {
            // Nothing to complete after a word that does not parse.
        }
        return result;
    }

    /** Follows the input from the root; when completing, stops before the last word. */
    private CommandNode<S> walk(StringReader reader, S source, Map<String, Object> arguments, boolean completing)
            throws CommandSyntaxException {
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw unknown(reader);
                }
                reader.skip();
            }
            if (completing && reader.getRemaining().indexOf(' ') < 0) {
                return node;
            }
            node = child(node, reader, source, arguments);
        }
        return node;
    }

    private CommandNode<S> child(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) {
                return child;
            }
        }
        reader.setCursor(start);
        // Only the first usable argument child is tried, and a failed parse throws at once;
        // Brigadier parses every candidate argument and keeps the best result.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() != null && !word.isEmpty() && child.canUse(source)) {
                arguments.put(child.getName(), child.getType().parse(reader));
                return child;
            }
        }
        throw unknown(reader);
    }

    private static CommandSyntaxException unknown(StringReader reader) {
        return new CommandSyntaxException("Unknown or incomplete command: "
                + reader.getString() + "<--[HERE]");
    }
}
