package com.valdador.pwfl.search;

import java.util.List;

/** Stand-in for the host's search result. */
public class CountedResult<T> {

    private final List<T> data;

    public CountedResult(List<T> data) {
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }
}
