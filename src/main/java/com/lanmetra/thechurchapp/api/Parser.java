package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * Parses an XML feed into the handler that requested it.
 */
public interface Parser {
    void parse(String data, ActionHandler handler);
}
