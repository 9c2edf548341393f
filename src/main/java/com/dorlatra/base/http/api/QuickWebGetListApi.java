/*
 * A request for one page of web shortcuts. The setters return this, so page, pageSize and offset
 * can be chained on one line.
 */
package com.dorlatra.base.http.api;

import com.dorlatra.base.quickweb.QuickWebEntity;
import com.dorlatra.jimsdk.http.HttpApi;

import java.util.List;

/**
 * One page of the user's web shortcuts.
 */
public class QuickWebGetListApi implements HttpApi {
    private int page;
    private int pageSize;
    private int offset;

    public QuickWebGetListApi setPage(int page) {
        this.page = page;
        return this;
    }

    public QuickWebGetListApi setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public QuickWebGetListApi setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public String getApi() {
        return "quickWeb/v1/list";
    }

    /**
     * The shape of the reply body. list is filled by deserialization and stays null if the reply
     * carries none.
     */
    public static class Response {
        private List<QuickWebEntity> list;

        public List<QuickWebEntity> getList() {
            return list;
        }
    }
}
