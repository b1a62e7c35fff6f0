/*
 * Invalid-argument exception whose message quotes the path that could not be found.
 */
package com.norvovik.archivetools;

public class PathNotFoundException extends IllegalArgumentException {

    public PathNotFoundException(String path) {
        super(String.format("Not found path \"%s\"", path));
    }

}
