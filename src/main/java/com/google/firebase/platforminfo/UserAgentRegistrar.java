package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Collections;
import java.util.List;

/**
 * Offers UserAgentPublisherImpl to Firebase component discovery (listed in the manifest).
 */
public class UserAgentRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(UserAgentPublisherImpl.getComponent());
    }
}
