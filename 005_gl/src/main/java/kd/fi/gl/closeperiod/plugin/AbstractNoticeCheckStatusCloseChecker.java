package kd.fi.gl.closeperiod.plugin;

public abstract class AbstractNoticeCheckStatusCloseChecker {
}
