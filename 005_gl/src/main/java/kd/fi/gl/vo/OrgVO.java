package kd.fi.gl.vo;

public class OrgVO {
}
