/*
 * List plugin adding no members; behaviour comes entirely from AbstractFinalProcessList.
 */
package kd.fi.gl.formplugin;

public class TransPLProgramsList extends AbstractFinalProcessList {

}
