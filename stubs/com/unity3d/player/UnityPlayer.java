package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (a host, not rebuilt here). A message for the game's
 * scripts is printed and kept, so that a run or a test sees what the game was told.
 */
public class UnityPlayer {

    /** Every message sent, as object.method("message"), oldest first. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(\"" + message + "\")";
        System.out.println("UnitySendMessage: " + line);
        sentMessages.add(line);
    }
}
