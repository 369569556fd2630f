package kd.fi.gl.business.service.reciprocal;

public class UnAcccurrentUpdateUtil {
}
