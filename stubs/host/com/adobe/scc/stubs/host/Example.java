/*
 * Stands in for AEM, the host that loads this bundle; written from this project's callers.
 * The start: does what an AEM author does to share a folder, lets the bundle share it and prints
 * what Creative Cloud then holds. Arguments: <local folder> <group> <email>...
 */
package com.adobe.scc.stubs.host;

import com.adobe.scc.api.SharedFolder;
import com.adobe.scc.spi.SCAsset;
import com.adobe.scc.spi.SCCollection;
import com.adobe.scc.spi.SCConnection;
import com.adobe.scc.spi.SCDataSource;
import com.adobe.scc.spi.SCGroup;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;

public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Example <local folder> <group> <email>...");
            System.exit(2);
        }
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel",
            System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn"));
        File dir = new File(args[0]);
        String groupId = args[1];
        List<String> emails = Arrays.asList(args).subList(2, args.length);
        String path = AemHost.DAM + "/" + Text.escapeIllegalJcrChars(dir.getAbsoluteFile().getName());

        AemHost host = new AemHost();
        try {
            host.start();
            Session author = host.resolver().adaptTo(Session.class);
            JcrUtils.getOrCreateByPath(path, "sling:OrderedFolder", author).getSession().save();
            File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                host.createAsset(path + "/" + Text.escapeIllegalJcrChars(file.getName()),
                    Files.readAllBytes(file.toPath()), mime != null ? mime : "application/octet-stream");
            }
            host.createGroup(groupId);

            Node folder = author.getNode(path);
            folder.setProperty("sc-share", groupId);
            folder.setProperty("cc-users", emails.toArray(new String[0]));
            author.save();
            System.out.println("Shared " + path + " with group " + groupId + " and " + emails);

            AemHost.waitFor("the folder to be shared with " + emails, () -> {
                SharedFolder shared = host.resolver().getResource(path).adaptTo(SharedFolder.class);
                return shared != null && shared.listUsers() != null && shared.listUsers().containsAll(emails);
            });

            SCConnection conn = host.service(SCDataSource.class).createConnection();
            try {
                Node collection = host.resolver().adaptTo(Session.class).getNode(path).getNodes("sc_c_*").nextNode();
                SCCollection coll = conn.getCollection(Text.explode(collection.getName(), '_')[2]);
                System.out.println("Creative Cloud collection: " + coll.getName() + " (id " + coll.getId() + ")");
                for (SCAsset asset : coll.getAssets()) {
                    System.out.println("  asset: " + asset.getName() + " (" + asset.getMimeType() + ")");
                }
                Authorizable group = ((JackrabbitSession) author).getUserManager().getAuthorizable(groupId);
                SCGroup scgroup = conn.getGroup(group.getProperty("sc-id")[0].getString());
                System.out.println("Creative Cloud group: " + scgroup.getName() + " (id " + scgroup.getId() + ")");
                for (String member : new TreeSet<>(scgroup.getMembers())) {
                    System.out.println("  member: " + conn.getUser(member).getEmail()
                        + (member.equals(scgroup.getOwnerId()) ? " (owner)" : ""));
                }
            } finally {
                conn.close();
            }
            SharedFolder shared = host.resolver().getResource(path).adaptTo(SharedFolder.class);
            System.out.println("listUsers(): " + new TreeSet<>(shared.listUsers()));
        } finally {
            host.stop();
        }
    }
}
