// Stand-in for the host platform's kd.bos.entity.operate.interaction.KDInteractionException: ends an
// operation and shows its interaction context to the user.
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {
    private final InteractionContext interactionContext;

    public KDInteractionException(String message, InteractionContext interactionContext) {
        super(message);
        this.interactionContext = interactionContext;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
