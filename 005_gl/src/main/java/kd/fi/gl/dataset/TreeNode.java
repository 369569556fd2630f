package kd.fi.gl.dataset;

public class TreeNode {
}
