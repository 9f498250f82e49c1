// Stand-in for the component runtime's component handle: a name, a service id and a context.
package org.jminim;

public class Component {
    final String name;
    final String serviceId;
    final String contextName;

    Component(String name, String serviceId, String contextName) {
        this.name = name;
        this.serviceId = serviceId;
        this.contextName = contextName;
    }
}
