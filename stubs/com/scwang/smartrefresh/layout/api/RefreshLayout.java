// Stand-in for SmartRefreshLayout 1.x's RefreshLayout: the layout type refresh listeners receive.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
