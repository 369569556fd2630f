package kd.fi.gl.business.service.orgrootchange;

public class OrgViewServiceHelper {
}
