/*
 * Server stand-in: not the platform's server. Its whole state, in memory, seeded at start from
 * stubs/server/resources/stub-server-data.json and changed by the calls.
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.ClientUserInfoJson;
import com.galvovex.mrp.web.jsonEntity.UserRelaJson;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageJson;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class State {

    public static class Publisher {
        public int id;
        public String name;
    }

    public static class User {
        public ClientAccountJson account;
        public String password;
        public ClientUserInfoJson info;
        public UserRelaJson rela;
    }

    /** A client message for one user (toUserId) or, with broadcast, for everyone. */
    public static class Message {
        public int toUserId;
        public boolean broadcast;
        public ClientMessageJson message;
    }

    public Publisher publisher;
    public Map<String, String> appConfigs = new LinkedHashMap<>();
    public Map<String, String> systemParameters = new LinkedHashMap<>();
    public Map<String, String> editingSystemParams = new LinkedHashMap<>();
    /** Custom links per client type value. */
    public Map<Integer, LinkedHashMap<String, String>> customLinks = new LinkedHashMap<>();
    /** Update root (under the preview folder) per client name. */
    public Map<String, String> updateRoots = new LinkedHashMap<>();
    public List<User> users = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<BookApiJson> books = new ArrayList<>();
    public List<BookComponentApiJson> components = new ArrayList<>();
    public List<ProofVersionJson> versions = new ArrayList<>();
    public List<FileProofRecordJson> files = new ArrayList<>();
    /** Print orders handed to the printer; their files are the files of the book's components. */
    public List<DistributedPrintingViewJson> orders = new ArrayList<>();
    /** The printer's side of the orders: pre-print ones, print attachments, feedback remarks. */
    public Orders printOrders = new Orders();
    /** Upload jobs and their pieces; seeded with the piece settings the server hands out. */
    public Uploads uploads = new Uploads();
    /** The resource library of in-storage and the files put in it. */
    public InStorage inStorage = new InStorage();
    /** The resource pages' side of the books: catalogue data, what was handed in, send-backs, shares. */
    public ResInfo resInfo = new ResInfo();
    /** The typesetting companies' tasks and their files' operation log. */
    public TypesettingTasks typesetting = new TypesettingTasks();
    /** The book list, the download page's book resources, download marks and records. */
    public BookPages bookPages = new BookPages();
    /** Share-folder links (none seeded). */
    @JsonIgnore
    public ShareLinks shareLinks = new ShareLinks();
    /** Font-to-path jobs (none seeded). */
    @JsonIgnore
    public Font2PathJobs font2Path = new Font2PathJobs();
    /** The proof-file window's page images, annotations and colour data. */
    public ProofViewer viewer = new ProofViewer();
    /** The proof workflow of the revise overview (seed: who may do what, workflow settings). */
    public Revisions revisions = new Revisions();
    /** The books' collect folders, their files, marks, logs, check results and share folders. */
    public Collect collect = new Collect();
    /** The compare jobs, their results, saved compare parameters and compare reports. */
    public Compares compares = new Compares();
    /** The printer's file overview: the proof versions' issue and file-check records. */
    public Overview overview = new Overview();
    /** The journal client's send-back centre: the sent-back files reused into versions. */
    @JsonIgnore
    SendBackCentre sendBackCentre = new SendBackCentre();

    static State load() throws IOException {
        try (InputStream in = State.class.getResourceAsStream("/stub-server-data.json")) {
            return Util.getObjectMapper().readValue(in, State.class);
        }
    }

    synchronized User findUser(String userName) {
        return users.stream().filter(u -> u.account.getUserName().equals(userName)).findFirst().orElse(null);
    }

    synchronized User findUser(int id) {
        return users.stream().filter(u -> u.account.getId() == id).findFirst().orElse(null);
    }

    synchronized BookComponentApiJson findComponent(int id) {
        return components.stream().filter(c -> c.getId() == id).findFirst().orElse(null);
    }

    /** The proof files of a component, as nodes of its book's file tree. */
    synchronized List<BookFsApiJson> componentFiles(BookComponentApiJson component) {
        // the current proof files: those of the component's newest version
        int newest = versions.stream().filter(v -> v.getCompId() == component.getId()).mapToInt(v -> v.getId().intValue()).max().orElse(0);
        return files.stream().filter(f -> f.getCompId() == component.getId() && (newest == 0 || f.getVersionId() == newest)).map(f -> {
            BookFsApiJson node = new BookFsApiJson();
            node.setId(f.getBookfsId());
            node.setBookId(component.getBookId());
            node.setFileId(f.getFileId());
            node.setName(f.getBookfsName());
            node.setNodeType(NodeType.CUR_PROOF_FILE.getValue());
            node.setCreateTime(f.getCreateTime());
            return node;
        }).collect(Collectors.toList());
    }
}
