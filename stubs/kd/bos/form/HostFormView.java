// Stand-in for the host platform's form view (kd.bos.form.IFormView implementation): an open form
// in the user's session that records what its plug-ins ask of it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.SessionManager;

public class HostFormView implements IFormView {

    /** A confirmation box shown to the user. */
    public static class Confirmation {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmTypes confirmTypes;
        public final ConfirmCallBackListener callBack;

        Confirmation(String message, MessageBoxOptions options, ConfirmTypes confirmTypes,
                ConfirmCallBackListener callBack) {
            this.message = message;
            this.options = options;
            this.confirmTypes = confirmTypes;
            this.callBack = callBack;
        }
    }

    /** An operation invoked on the view, with the option variables it was given. */
    public static class Invocation {
        public final String operateKey;
        public final Map<String, String> variables;

        Invocation(String operateKey, Map<String, String> variables) {
            this.operateKey = operateKey;
            this.variables = variables;
        }

        @Override
        public String toString() {
            return operateKey + variables;
        }
    }

    private final FormShowParameter formShowParameter;
    private IFormView mainView;
    private final Map<String, Object> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<Confirmation> confirmations = new ArrayList<>();
    private final List<String> clientCommands = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final List<Invocation> invocations = new ArrayList<>();

    /** Opens the form in the current session; a page id is given when the parameter has none. */
    public HostFormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        SessionManager.getCurrent().addView(this);
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return SessionManager.getCurrent().getPageCache(getPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Runs the form's operation: recorded with a copy of the option's variables, and successful. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        // No validation, operation plug-ins or saving run here, and the result is always success,
        // unlike the platform's view, which runs the operation on the form's data and can report
        // failure.
        invocations.add(new Invocation(operateKey, new LinkedHashMap<>(option.getVariables())));
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is only recorded. No view is created or registered with the session, unlike the
        // platform, which opens the form for the user.
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack) {
        // The box is only recorded and never shown, and the listener is not called back, whereas
        // the platform displays the box and calls the plug-in back with the user's answer.
        confirmations.add(new Confirmation(message, options, confirmTypes, callBack));
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        // The command is only recorded as text and is not sent to the client, as the platform
        // would do.
        clientCommands.add(command + Arrays.toString(args));
    }

    @Override
    public void addClientCallBack(String callBackId) {
        clientCallBacks.add(callBackId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<Confirmation> getConfirmations() {
        return confirmations;
    }

    public List<String> getClientCommands() {
        return clientCommands;
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    public Map<String, Boolean> getVisibility() {
        return visibility;
    }

    public List<Invocation> getInvocations() {
        return invocations;
    }
}
