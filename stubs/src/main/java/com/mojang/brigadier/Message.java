// Replacement for Brigadier (outside library), written for this project: a text shown to users.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
