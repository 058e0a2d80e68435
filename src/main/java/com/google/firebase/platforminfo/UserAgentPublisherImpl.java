/*
 * Builds a user-agent string of "name/version" entries from the library versions it gets at
 * construction, and on each request appends any versions registered in the global registrar at
 * that moment. getComponent declares a dependency on the set of all LibraryVersion values and
 * supplies them, with the registrar's single instance, to the constructor.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisherImpl implements UserAgentPublisher {

    private final String userAgent;
    private final GlobalLibraryVersionRegistrar versionSource;

    UserAgentPublisherImpl(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar versionSource) {
        // The injected set is formatted once here, so later set changes are not seen, while
        // registrar versions are re-read on every getUserAgent call.
        this.userAgent = buildVersionList(set);
        this.versionSource = versionSource;
    }

    public static Component<UserAgentPublisherImpl> getComponent() {
        Component.Builder<UserAgentPublisherImpl> builder = Component.builder(UserAgentPublisherImpl.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(container -> new UserAgentPublisherImpl(container.setOf(LibraryVersion.class),
                GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }

    // Joins the versions as "name/version" entries separated by single spaces.
    private static String buildVersionList(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> iterator = set.iterator();
        while (iterator.hasNext()) {
            LibraryVersion libraryVersion = iterator.next();
            sb.append(libraryVersion.getLibraryName());
            sb.append('/');
            sb.append(libraryVersion.getVersion());
            // The space is added only when another entry follows, so there is no trailing space
            // and an empty set gives an empty string; for example, {a/1, b/2} becomes "a/1 b/2",
            // in the set's iteration order.
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // With no registered versions, the stored string is returned as is; otherwise a space
        // joins both parts, for example "a/1" plus {c/3} gives "a/1 c/3".
        if (this.versionSource.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        return this.userAgent + ' ' + buildVersionList(this.versionSource.getRegisteredVersions());
    }
}
