/* Stand-in for the host platform: the request context (fixed tenant and user, a trace id per thread). */
package kd.bos.context;

import java.util.UUID;

/**
 * The context of the current request. The stand-in runs one tenant and one user for the whole
 * process; each thread gets its own trace id.
 */
public final class RequestContext {

    /** Account (tenant) id of the stand-in. */
    static final String ACCOUNT_ID = "standin-account";
    /** User id of the stand-in. */
    static final long USER_ID = 1L;

    private static final RequestContext CURRENT = new RequestContext();
    private static final ThreadLocal<String> TRACE_ID =
            ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    private RequestContext() {
    }

    /** Returns the current context. */
    public static RequestContext get() {
        return CURRENT;
    }

    /** Returns the account (tenant) id. */
    public String getAccountId() {
        return ACCOUNT_ID;
    }

    /** Returns the id of the current user. */
    public long getCurrUserId() {
        return USER_ID;
    }

    /** Returns the trace id of the current thread. */
    public String getTraceId() {
        return TRACE_ID.get();
    }
}
