/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge, which no registry serves: instead of
 * running each line of JavaScript in the game, it prints it to standard output as "JS: <line>".
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        System.out.println("JS: " + value);
    }
}
