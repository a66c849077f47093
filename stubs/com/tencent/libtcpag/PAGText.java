package com.tencent.libtcpag;

/**
 * Stand-in for the PAG renderer's text data (com.tencent.libtcpag, the maker's PAG renderer,
 * which can't be had): the text an editable text layer shows.
 */
public class PAGText {
    public String text;
}
