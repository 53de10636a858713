package com.adobe.scc.osgi;

import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.impl.SharedFolderImpl;
import com.adobe.scc.spi.SCDataSource;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;

public class SCAdapterFactory implements AdapterFactory {
    protected static final String[] ADAPTER_CLASSES = {
        SharedFolder.class.getName()
    };

    protected static final String[] ADAPTABLE_CLASSES = {
        Resource.class.getName()
    };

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
        if (type == SharedFolder.class) {
            return (AdapterType) SharedFolderImpl.fromResource(resource, scds);
        }

        return null;
    }

    protected void bindScds(SCDataSource scds) {
        this.scds = scds;
    }

    protected void unbindScds(SCDataSource scds) {
        if (this.scds == scds) {
            this.scds = null;
        }
    }

}
