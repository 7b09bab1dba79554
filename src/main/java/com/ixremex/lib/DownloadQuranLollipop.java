package com.ixremex.lib;

// DownloadQuran for systems before API 26: the same downloads, started with startService and
// so without a foreground notification
public class DownloadQuranLollipop extends DownloadQuranCore {
}
