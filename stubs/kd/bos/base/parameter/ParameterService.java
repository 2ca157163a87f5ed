// Stand-in for the host platform's kd.bos.base.parameter.ParameterService: system parameters set
// by the host.
package kd.bos.base.parameter;

public class ParameterService {

    private static volatile boolean supportNewPortal;

    public static boolean isSupportNewPortal() {
        return supportNewPortal;
    }

    /** The host's setting: whether the new portal is in use. */
    public static void setSupportNewPortal(boolean supportNewPortal) {
        ParameterService.supportNewPortal = supportNewPortal;
    }
}
