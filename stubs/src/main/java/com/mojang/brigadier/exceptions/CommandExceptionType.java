// Replacement for Brigadier (outside library), written for this project: marker for kinds of command errors.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
