/*
 * Generic page of items with a next cursor, a has-next flag and a total count.
 */
package com.bralalin.api.dto;

import java.util.List;

public class ListData<T> {
    public String nextCursor;
    public boolean hasNext;
    public int totalCount;

    public List<T> list;
}
