/*
 * Holds one queued pair of success and failure callbacks, compared by identity.
 */
package IAP;

public class PendingRequest {
    public Runnable onSuccess = null;
    public Runnable onFailure = null;
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}
