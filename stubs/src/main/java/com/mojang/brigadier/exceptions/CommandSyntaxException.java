// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (Brigadier), written for this project's stand-in host.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Host side: the real one is built from an exception type and a message object. */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
