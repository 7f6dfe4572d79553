// Stand-in for the Baidu map SDK's overlay base class: something a BaiduMap holds in its overlay
// list.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
