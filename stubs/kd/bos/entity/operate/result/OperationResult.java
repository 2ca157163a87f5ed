// Stand-in for the host platform's kd.bos.entity.operate.result.OperationResult: the outcome of an
// operation (success, whether its message is shown, its interaction context).
package kd.bos.entity.operate.result;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {

    private boolean success = true;
    private boolean showMessage = true;
    private InteractionContext interactionContext;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
