// Stand-in for the theme maker's DownloadList model: the keyboard packages the backend offers, best first.
package com.kikatech.theme.core.config.model;

import java.util.List;

public class DownloadList {
    public List<String> downloadList;
}
