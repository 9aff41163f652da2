package network;

/**
 * Has no members of its own besides the nested Builder.
 */
public class InterceptorFactory {

    // Handed to TlsInterceptor; callers make it as new InterceptorFactory.Builder() {}
    public static class Builder {
    }
}
