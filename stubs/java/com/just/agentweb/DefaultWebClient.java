package com.just.agentweb;

/** Stand-in for AgentWeb's default client: only the choice of how other pages open, which has no effect here. */
public class DefaultWebClient {
    public enum OpenOtherPageWays {
        ASK
    }
}
