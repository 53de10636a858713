/*
 * Adapts a Sling Resource into a SharedFolder by passing it to SharedFolderImpl.fromResource with
 * the SCDataSource that the component runtime binds; any other adaptable or requested type yields
 * null.
 */
package com.adobe.scc.osgi;

import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.impl.SharedFolderImpl;
import com.adobe.scc.spi.SCDataSource;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;

@Component
@Service(AdapterFactory.class)
public class SCAdapterFactory implements AdapterFactory {
    /**
     * Advertises the target types to Sling, so it must stay in step with the type check in the
     * private getAdapter.
     */
    @Property(name = AdapterFactory.ADAPTER_CLASSES)
    protected static final String[] ADAPTER_CLASSES = {
        SharedFolder.class.getName()
    };

    @Property(name = AdapterFactory.ADAPTABLE_CLASSES)
    protected static final String[] ADAPTABLE_CLASSES = {
        Resource.class.getName()
    };

    @Reference
    private SCDataSource scds;

    public <AdapterType> AdapterType getAdapter(Object adaptable,
        Class<AdapterType> type) {
        if (adaptable instanceof Resource) {
            return getAdapter((Resource) adaptable, type);
        }

        return null;
    }

    private <AdapterType> AdapterType getAdapter(Resource resource,
        Class<AdapterType> type) {
        // This is an identity comparison, so requesting a subtype or supertype of SharedFolder
        // falls through to null.
        if (type == SharedFolder.class) {
            return (AdapterType) SharedFolderImpl.fromResource(resource, scds);
        }

        return null;
    }

    protected void bindScds(SCDataSource scds) {
        this.scds = scds;
    }

    protected void unbindScds(SCDataSource scds) {
        // Clears the field only when the departing service is the bound one, so a late unbind
        // cannot wipe out a newer binding.
        if (this.scds == scds) {
            this.scds = null;
        }
    }

}
