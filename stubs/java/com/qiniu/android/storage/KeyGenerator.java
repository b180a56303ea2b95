// Stand-in for the Qiniu SDK's KeyGenerator: names the record kept for an upload of a file.
package com.qiniu.android.storage;

import java.io.File;

public interface KeyGenerator {
    String gen(String key, File file);
}
