package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;

/**
 * Content item for a note.
 */
public class NoteContentHandler extends BrowserContentHandler {
}
