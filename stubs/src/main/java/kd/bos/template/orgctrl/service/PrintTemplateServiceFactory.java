// Stand-in for the platform type kd.bos.template.orgctrl.service.PrintTemplateServiceFactory: not the real platform, only what the general ledger calls.
package kd.bos.template.orgctrl.service;

public class PrintTemplateServiceFactory {
    private static final PrintTemplateService SERVICE = new PrintTemplateService();

    public static PrintTemplateService getService() {
        return SERVICE;
    }
}
