// Stand-in for Brigadier's CommandSyntaxException: a plain replacement with only the members ElbeLia calls, not the real library.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes an exception type and a Message, not a String.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
