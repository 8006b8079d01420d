/*
 * Routes a Uri to a Command. A static map, filled at class load with the open-url and detail
 * commands, is keyed by each command's host plus path, and any Uri without a match gets one shared
 * default command, so getCommand does not return null.
 */
package com.obrovan.router;

import android.net.Uri;

import com.obrovan.router.commands.DefaultCommand;
import com.obrovan.router.commands.DetailCommand;
import com.obrovan.router.commands.OpenUrlCommand;

import java.util.HashMap;
import java.util.Map;

public class Commands {
    private static final Map<String, Command> COMMANDS = new HashMap<>();
    private static final Command DEFAULT_COMMAND = new DefaultCommand();

    static {
        add(new OpenUrlCommand());
        add(new DetailCommand());
    }

    private static void add(Command command) {
        COMMANDS.put(command.getUri(), command);
    }

    public static Command getCommand(Uri uri) {
        // Built like Command.getUri but from the encoded path, so a percent-escaped path must
        // match the registered path as written.
        String key = uri.getHost() + uri.getEncodedPath();
        Command command = COMMANDS.get(key);

        if (null == command) {
            return DEFAULT_COMMAND;

        } else {
            return command;
        }
    }
}
