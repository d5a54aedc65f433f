// Stand-in for Matisse's Picasso thumbnail loader. The system picker draws its own thumbnails,
// so there is nothing for it to load.
package com.zhihu.matisse.engine.impl;

public class PicassoEngine {
}
