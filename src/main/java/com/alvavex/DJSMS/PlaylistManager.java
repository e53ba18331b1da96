/*
 * Declares PlaylistManager as a class with no members.
 */
package com.alvavex.DJSMS;

public class PlaylistManager {

}
