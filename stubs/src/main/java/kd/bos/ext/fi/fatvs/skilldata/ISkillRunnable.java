// Stand-in for the platform type kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext context);
}
