/*
 * Server stand-in: not the platform's server. The web pages the client embeds, as plain HTML
 * pages made from the stand-in's state: the admin pages of the settings dialog (/operate/* for
 * typesetting companies and printers: user groups and staff; /typesetting/*.action for
 * publishers: departments, project groups, component kinds and typesetting companies) and the
 * dialogs they open, and the 参数管理 page (/param/, made by BookPages). The pages call the client's injected clientCallback the way
 * SettingController expects (callback, callbackInt, callbackString, closeDialog).
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.ClientUserInfoJson;
import com.galvovex.mrp.web.jsonEntity.UserRelaJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public class WebPages implements HttpHandler {

    /** A department of an organisation. */
    public static class Classify {
        public int id;
        public String name;
        public Integer parentId;
        public String org;
    }

    /** A user group of a typesetting company or a printer; its members get its permissions. */
    public static class Role {
        public int id;
        public String name;
        public String org;
        public List<Integer> members = new ArrayList<>();
        public List<Integer> permissions = new ArrayList<>();
    }

    /** A project group or a component kind of a publisher. */
    public static class Item {
        public int id;
        public String name;
        public String org;
    }

    /** A typesetting company and the publishers it works for. */
    public static class Company {
        public int id;
        public String name;
        public List<String> partners = new ArrayList<>();
    }

    /** The organisations' admin data, seeded from the data file's "organisation" entry. */
    public static class Organisation {
        public List<Classify> classifies = new ArrayList<>();
        public List<Role> roles = new ArrayList<>();
        public List<Item> projects = new ArrayList<>();
        public List<Item> componentKinds = new ArrayList<>();
        public List<Company> typesettingCompanies = new ArrayList<>();
    }

    private static final Map<State, Organisation> ORGANISATIONS = new WeakHashMap<>();

    /** The admin data that goes with the state (shared by the pages and the user picker's calls). */
    static synchronized Organisation organisation(State state) {
        return ORGANISATIONS.computeIfAbsent(state, s -> {
            try (InputStream in = WebPages.class.getResourceAsStream("/stub-server-data.json")) {
                JsonNode node = Util.getObjectMapper().readTree(in).get("organisation");
                return node == null ? new Organisation() : Util.getObjectMapper().treeToValue(node, Organisation.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The organisation a user works for. */
    static String orgOf(State.User user) {
        return user.info.getOrgName();
    }

    private final State state;
    private final Sessions sessions;

    public WebPages(State state, Sessions sessions) {
        this.state = state;
        this.sessions = sessions;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        if (path.regionMatches(true, 0, StubServer.CONTEXT, 0, StubServer.CONTEXT.length())) {
            path = path.substring(StubServer.CONTEXT.length());
        }
        path = path.replaceFirst("^/+", "/");
        Map<String, String> query = Dispatcher.parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = "POST".equalsIgnoreCase(exchange.getRequestMethod())
                ? Dispatcher.parseUrlEncoded(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : Map.of();

        if (path.equals("/login.action")) {
            html(exchange, 200, page("登录", "", "<p>未登录或登录已失效 (" + esc(query.get("status")) + ")</p>"));
            return;
        }
        if (!path.startsWith("/operate/") && !path.startsWith("/typesetting/") && !path.startsWith("/print/")
                && !path.startsWith("/param/") && !path.startsWith("/sendBackFilesCenter/")) {
            Dispatcher.reply(exchange, 404, null);
            return;
        }
        Session session = sessions.find(exchange);
        if (session == null) {
            // As the platform does: a page asked for without a session goes to the login page,
            // whose status the client reads as "signed out".
            exchange.getResponseHeaders().set("Location", "/" + StubServer.CONTEXT + "/login.action?status=420");
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        State.User user = session.user();
        Organisation org = organisation(state);
        synchronized (state) {
            switch (path) {
                case "/operate/clientrolelist.action":
                    if (allowed(exchange, user, 86, 87)) {
                        html(exchange, 200, roleList(user, org));
                    }
                    break;
                case "/operate/addUserGroup.action":
                case "/operate/editUserGroup.action":
                    if (allowed(exchange, user, 86, 87)) {
                        Role role = path.contains("edit") ? findRole(org, user, intParam(query, "id")) : null;
                        if (path.contains("edit") && role == null) {
                            html(exchange, 404, page("用户组", "", "<p>用户组不存在</p>"));
                        } else {
                            html(exchange, 200, roleForm(user, org, role));
                        }
                    }
                    break;
                case "/operate/saveUserGroup.action":
                    if (allowed(exchange, user, 86, 87)) {
                        json(exchange, saveRole(user, org, form));
                    }
                    break;
                case "/operate/clientuserlist.action":
                    if (allowed(exchange, user, 44, 62)) {
                        html(exchange, 200, userList(user, org));
                    }
                    break;
                case "/operate/adduser.action":
                case "/operate/edituser.action":
                    if (allowed(exchange, user, 44, 62)) {
                        State.User edited = path.contains("edit") ? state.findUser(intParam(query, "id")) : null;
                        if (path.contains("edit") && (edited == null || !orgOf(edited).equals(orgOf(user)))) {
                            html(exchange, 404, page("员工", "", "<p>员工不存在</p>"));
                        } else {
                            html(exchange, 200, userForm(user, org, edited, intParam(query, "type")));
                        }
                    }
                    break;
                case "/operate/saveUser.action":
                    if (allowed(exchange, user, 44, 62)) {
                        json(exchange, saveUser(user, org, form));
                    }
                    break;
                case "/operate/exportUserExcel.action":
                    if (allowed(exchange, user, 44, 62)) {
                        exportUsers(exchange, user, org);
                    }
                    break;
                case "/typesetting/getCategoryList.action":
                    if (allowed(exchange, user, 25)) {
                        html(exchange, 200, classifyList(user, org));
                    }
                    break;
                case "/typesetting/getProjectList.action":
                    if (allowed(exchange, user, 93)) {
                        html(exchange, 200, itemList("项目组管理", "项目组", org.projects, user));
                    }
                    break;
                case "/typesetting/getComponentsList.action":
                    if (allowed(exchange, user, 26)) {
                        html(exchange, 200, itemList("部件管理", "部件", org.componentKinds, user));
                    }
                    break;
                case "/typesetting/getTypeSettingComsList.action":
                    if (allowed(exchange, user, 27)) {
                        html(exchange, 200, companyList(user, org));
                    }
                    break;
                case "/typesetting/getTypeSettingCompanyViewOnClient.action":
                    if (allowed(exchange, user, 27)) {
                        html(exchange, 200, companyForm());
                    }
                    break;
                case "/typesetting/saveTypeSettingCompany.action":
                    if (allowed(exchange, user, 27)) {
                        json(exchange, saveCompany(user, org, form));
                    }
                    break;
                case "/typesetting/getUnRelaOrganizeOnClient.action":
                    if (allowed(exchange, user, 27)) {
                        html(exchange, 200, chooseCompanies(user, org));
                    }
                    break;
                case "/typesetting/addCooperation.action":
                    if (allowed(exchange, user, 27)) {
                        json(exchange, addCooperation(user, org, form));
                    }
                    break;
                case "/param/paramSetting.action":
                    if (allowed(exchange, user, 81)) {
                        html(exchange, 200, page("参数管理", "", state.bookPages.paramPage(state, form)));
                    }
                    break;
                default:
                    if (!state.printOrders.page(state, exchange, path, query) && !state.sendBackCentre.page(state, exchange, path, query, form, user)) {
                        Dispatcher.reply(exchange, 404, null);
                    }
            }
        }
    }

    // ------------------------------------------------------------ user groups

    private String roleList(State.User user, Organisation org) {
        StringBuilder rows = new StringBuilder();
        for (Role role : org.roles) {
            if (role.org.equals(orgOf(user))) {
                rows.append("<tr><td>").append(esc(role.name)).append("</td><td>").append(esc(memberNames(role)))
                        .append("</td><td><button id=\"viewRole-").append(role.id)
                        .append("\" onclick=\"clientCallback.callbackInt('viewRole', ").append(role.id).append(")\">查看</button> ")
                        .append("<button id=\"editRole-").append(role.id)
                        .append("\" onclick=\"clientCallback.callbackInt('editRole', ").append(role.id).append(")\">修改</button></td></tr>");
            }
        }
        return page("用户组管理", "",
                "<div class=\"bar\"><button id=\"addRole\" onclick=\"clientCallback.callback('addRole')\">添加用户组</button></div>"
                        + "<table id=\"roles\"><tr><th>用户组</th><th>成员</th><th>操作</th></tr>" + rows + "</table>");
    }

    private String memberNames(Role role) {
        return role.members.stream().map(state::findUser).filter(Objects::nonNull)
                .map(u -> u.info.getDisplayName()).collect(Collectors.joining(", "));
    }

    private Role findRole(Organisation org, State.User user, int id) {
        return org.roles.stream().filter(r -> r.id == id && r.org.equals(orgOf(user))).findFirst().orElse(null);
    }

    /** The add or edit form of a user group (name and members). */
    private String roleForm(State.User user, Organisation org, Role role) {
        StringBuilder members = new StringBuilder();
        for (State.User u : orgUsers(user)) {
            boolean member = role != null && role.members.contains(u.account.getId());
            members.append("<label><input type=\"checkbox\" name=\"members\" value=\"").append(u.account.getId()).append('"')
                    .append(member ? " checked" : "").append("> ").append(esc(u.info.getDisplayName())).append("</label><br>");
        }
        String script = COMMON_SCRIPT
                + "var obj = {addRole: function(dialogName, self) {"
                + " var name = value('name');"
                + " if (name.trim() == '') { alert('请输入用户组名称'); return; }"
                + " if (post('saveUserGroup.action', {id: value('id'), name: name, members: checked('members')})) {"
                + "  clientCallback.closeDialog(dialogName); }"
                + "}};";
        return page(role == null ? "添加用户组" : "修改用户组", script,
                "<input type=\"hidden\" id=\"id\" value=\"" + (role == null ? 0 : role.id) + "\">"
                        + "<p>用户组名称: <input id=\"name\" value=\"" + (role == null ? "" : esc(role.name)) + "\"></p>"
                        + "<p>成员:</p>" + members);
    }

    private Map<String, Object> saveRole(State.User user, Organisation org, Map<String, String> form) {
        String name = form.getOrDefault("name", "").trim();
        if (name.isEmpty()) {
            return result(1, "请输入用户组名称");
        }
        int id = intParam(form, "id");
        Role role = id > 0 ? findRole(org, user, id) : null;
        if (id > 0 && role == null) {
            return result(1, "用户组不存在");
        }
        if (org.roles.stream().anyMatch(r -> r.org.equals(orgOf(user)) && r.name.equals(name) && (role == null || r.id != role.id))) {
            return result(1, "用户组名称已存在");
        }
        Role saved = role;
        if (saved == null) {
            saved = new Role();
            saved.id = org.roles.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
            saved.org = orgOf(user);
            org.roles.add(saved);
        }
        saved.name = name;
        List<Integer> orgUserIds = orgUsers(user).stream().map(u -> u.account.getId()).collect(Collectors.toList());
        saved.members = ids(form.get("members")).stream().filter(orgUserIds::contains).collect(Collectors.toList());
        return result(0, null);
    }

    // ------------------------------------------------------------ staff

    private List<State.User> orgUsers(State.User user) {
        return state.users.stream().filter(u -> orgOf(u).equals(orgOf(user))).collect(Collectors.toList());
    }

    private String userList(State.User user, Organisation org) {
        StringBuilder rows = new StringBuilder();
        for (State.User u : orgUsers(user)) {
            String groups = org.roles.stream().filter(r -> r.members.contains(u.account.getId())).map(r -> r.name)
                    .collect(Collectors.joining(", "));
            rows.append("<tr><td>").append(esc(u.account.getUserName())).append("</td><td>").append(esc(u.info.getDisplayName()))
                    .append("</td><td>").append(esc(u.info.getClassifyName())).append("</td><td>").append(esc(groups))
                    .append("</td><td>").append(esc(u.info.getPhone())).append("</td><td>").append(esc(u.info.getEmail()))
                    .append("</td><td><button id=\"editUser-").append(u.account.getId())
                    .append("\" onclick=\"clientCallback.callbackInt('editUser', ").append(u.account.getId()).append(")\">修改</button></td></tr>");
        }
        return page("员工管理", "",
                "<div class=\"bar\"><button id=\"addUser\" onclick=\"clientCallback.callback('addUser')\">添加员工</button> "
                        + "<button id=\"exportUsers\" onclick=\"clientCallback.callbackString('ExportUserExcel', 'exportUserExcel.action?type="
                        + user.account.getUserType() + "')\">导出Excel</button></div>"
                        + "<table id=\"users\"><tr><th>用户名</th><th>姓名</th><th>部门</th><th>用户组</th><th>电话</th><th>邮箱</th><th>操作</th></tr>"
                        + rows + "</table>");
    }

    /** The add or edit form of a staff member; a new one also gets a user name and password. */
    private String userForm(State.User user, Organisation org, State.User edited, int type) {
        StringBuilder departments = new StringBuilder();
        for (Classify classify : org.classifies) {
            if (classify.org.equals(orgOf(user))) {
                boolean selected = edited != null && edited.account.getClassifyId() == classify.id;
                departments.append("<option value=\"").append(classify.id).append('"').append(selected ? " selected" : "")
                        .append('>').append(esc(classify.name)).append("</option>");
            }
        }
        StringBuilder groups = new StringBuilder();
        for (Role role : org.roles) {
            if (role.org.equals(orgOf(user))) {
                boolean member = edited != null && role.members.contains(edited.account.getId());
                groups.append("<label><input type=\"checkbox\" name=\"roles\" value=\"").append(role.id).append('"')
                        .append(member ? " checked" : "").append("> ").append(esc(role.name)).append("</label> ");
            }
        }
        String script = COMMON_SCRIPT
                + "var obj = {addUser: function(dialogName, unused, self) {"
                + " var params = {id: value('id'), type: value('type'), displayName: value('displayName'), phone: value('phone'),"
                + "  email: value('email'), classifyId: value('classifyId'), roles: checked('roles')};"
                + " if (value('id') == '0') { params.userName = value('userName'); params.password = value('password'); }"
                + " if (post('saveUser.action', params)) { clientCallback.closeDialog(dialogName); }"
                + "}};";
        String account = edited != null
                ? "<p>用户名: " + esc(edited.account.getUserName()) + "</p>"
                : "<p>用户名: <input id=\"userName\"></p><p>密码: <input id=\"password\" type=\"password\"></p>";
        return page(edited == null ? "添加员工" : "修改员工", script,
                "<input type=\"hidden\" id=\"id\" value=\"" + (edited == null ? 0 : edited.account.getId()) + "\">"
                        + "<input type=\"hidden\" id=\"type\" value=\"" + type + "\">" + account
                        + "<p>姓名: <input id=\"displayName\" value=\"" + (edited == null ? "" : esc(edited.info.getDisplayName())) + "\"></p>"
                        + "<p>电话: <input id=\"phone\" value=\"" + (edited == null ? "" : esc(edited.info.getPhone())) + "\"></p>"
                        + "<p>邮箱: <input id=\"email\" value=\"" + (edited == null ? "" : esc(edited.info.getEmail())) + "\"></p>"
                        + "<p>部门: <select id=\"classifyId\">" + departments + "</select></p>"
                        + "<p>用户组: " + groups + "</p>");
    }

    private Map<String, Object> saveUser(State.User user, Organisation org, Map<String, String> form) {
        String displayName = form.getOrDefault("displayName", "").trim();
        if (displayName.isEmpty()) {
            return result(1, "请输入姓名");
        }
        Classify classify = org.classifies.stream()
                .filter(c -> c.id == intParam(form, "classifyId") && c.org.equals(orgOf(user))).findFirst().orElse(null);
        if (classify == null) {
            return result(1, "请选择部门");
        }
        int id = intParam(form, "id");
        State.User saved;
        if (id > 0) {
            saved = state.findUser(id);
            if (saved == null || !orgOf(saved).equals(orgOf(user))) {
                return result(1, "员工不存在");
            }
        } else {
            String userName = form.getOrDefault("userName", "").trim();
            String password = form.getOrDefault("password", "");
            if (userName.isEmpty() || password.isEmpty()) {
                return result(1, "请输入用户名和密码");
            }
            if (state.findUser(userName) != null) {
                return result(1, "用户名已存在");
            }
            if (intParam(form, "type") != user.account.getUserType()) {
                return result(1, "员工类型不符");
            }
            saved = new State.User();
            saved.account = new ClientAccountJson();
            saved.account.setId(state.users.stream().mapToInt(u -> u.account.getId()).max().orElse(0) + 1);
            saved.account.setUserName(userName);
            saved.account.setEnabled(true);
            saved.account.setUserType(user.account.getUserType());
            saved.account.setAppConfigs(new LinkedHashMap<>());
            saved.account.setCustomNames(new LinkedHashMap<>());
            saved.password = password;
            saved.info = new ClientUserInfoJson();
            saved.info.setOrgType(user.info.getOrgType());
            saved.info.setOrgName(orgOf(user));
            saved.rela = new UserRelaJson();
            saved.rela.setLeadDepart(new ArrayList<>());
            state.users.add(saved);
        }
        saved.account.setClassifyId(classify.id);
        saved.rela.setClassifyId(classify.id);
        saved.info.setClassifyName(classify.name);
        saved.info.setDisplayName(displayName);
        saved.info.setPhone(form.getOrDefault("phone", "").trim());
        saved.info.setEmail(form.getOrDefault("email", "").trim());

        int savedId = saved.account.getId();
        List<Integer> roleIds = ids(form.get("roles"));
        TreeSet<Integer> permissions = new TreeSet<>();
        for (Role role : org.roles) {
            if (role.org.equals(orgOf(user))) {
                role.members.remove(Integer.valueOf(savedId));
                if (roleIds.contains(role.id)) {
                    role.members.add(savedId);
                    permissions.addAll(role.permissions);
                }
            }
        }
        // A new member works with the permissions of the groups it is put in.
        if (id <= 0) {
            saved.account.setPermissionsList(new ArrayList<>(permissions));
        }
        return result(0, null);
    }

    /** The staff list as a tab-separated sheet, which Excel opens. */
    private void exportUsers(HttpExchange exchange, State.User user, Organisation org) throws IOException {
        StringBuilder sheet = new StringBuilder("用户名\t姓名\t部门\t电话\t邮箱\r\n");
        for (State.User u : orgUsers(user)) {
            sheet.append(u.account.getUserName()).append('\t').append(u.info.getDisplayName()).append('\t')
                    .append(u.info.getClassifyName()).append('\t').append(Objects.toString(u.info.getPhone(), "")).append('\t')
                    .append(Objects.toString(u.info.getEmail(), "")).append("\r\n");
        }
        byte[] body = sheet.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.ms-excel; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=users.xls");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------ publisher lists

    private String classifyList(State.User user, Organisation org) {
        StringBuilder rows = new StringBuilder();
        for (Classify classify : org.classifies) {
            if (classify.org.equals(orgOf(user))) {
                String parent = org.classifies.stream().filter(c -> Objects.equals(c.id, classify.parentId)).map(c -> c.name)
                        .findFirst().orElse("");
                long members = state.users.stream().filter(u -> orgOf(u).equals(orgOf(user)) && u.account.getClassifyId() == classify.id).count();
                rows.append("<tr><td>").append(esc(classify.name)).append("</td><td>").append(esc(parent)).append("</td><td>")
                        .append(members).append("</td></tr>");
            }
        }
        return page("分类管理", "", "<table id=\"classifies\"><tr><th>部门</th><th>上级部门</th><th>人数</th></tr>" + rows + "</table>");
    }

    private String itemList(String title, String column, List<Item> items, State.User user) {
        StringBuilder rows = new StringBuilder();
        for (Item item : items) {
            if (item.org.equals(orgOf(user))) {
                rows.append("<tr><td>").append(item.id).append("</td><td>").append(esc(item.name)).append("</td></tr>");
            }
        }
        return page(title, "", "<table id=\"items\"><tr><th>ID</th><th>" + column + "</th></tr>" + rows + "</table>");
    }

    private String companyList(State.User user, Organisation org) {
        StringBuilder rows = new StringBuilder();
        for (Company company : org.typesettingCompanies) {
            if (company.partners.contains(orgOf(user))) {
                rows.append("<tr><td>").append(company.id).append("</td><td>").append(esc(company.name)).append("</td></tr>");
            }
        }
        return page("排版公司管理", "",
                "<div class=\"bar\"><button id=\"addCompany\" onclick=\"clientCallback.callback('openTypeSettingCompany')\">新增排版公司</button> "
                        + "<button id=\"chooseCompany\" onclick=\"clientCallback.callback('openChooseTypeSettingCompany')\">选择合作排版公司</button></div>"
                        + "<table id=\"companies\"><tr><th>ID</th><th>排版公司</th></tr>" + rows + "</table>");
    }

    private String companyForm() {
        String script = COMMON_SCRIPT
                + "function add(dialogName) {"
                + " var name = value('name');"
                + " if (name.trim() == '') { alert('请输入排版公司名称'); return; }"
                + " if (post('saveTypeSettingCompany.action', {name: name})) { clientCallback.closeDialog(dialogName); }"
                + "}";
        return page("添加排版公司", script, "<p>排版公司名称: <input id=\"name\"></p>");
    }

    private Map<String, Object> saveCompany(State.User user, Organisation org, Map<String, String> form) {
        String name = form.getOrDefault("name", "").trim();
        if (name.isEmpty()) {
            return result(1, "请输入排版公司名称");
        }
        if (org.typesettingCompanies.stream().anyMatch(c -> c.name.equals(name))) {
            return result(1, "排版公司已存在");
        }
        Company company = new Company();
        company.id = org.typesettingCompanies.stream().mapToInt(c -> c.id).max().orElse(0) + 1;
        company.name = name;
        company.partners.add(orgOf(user));
        org.typesettingCompanies.add(company);
        return result(0, null);
    }

    private String chooseCompanies(State.User user, Organisation org) {
        StringBuilder boxes = new StringBuilder();
        for (Company company : org.typesettingCompanies) {
            if (!company.partners.contains(orgOf(user))) {
                boxes.append("<label><input type=\"checkbox\" name=\"companies\" value=\"").append(company.id).append("\"> ")
                        .append(esc(company.name)).append("</label><br>");
            }
        }
        String script = COMMON_SCRIPT
                + "var obj = {addCooperation: function(dialogName, self) {"
                + " var ids = checked('companies');"
                + " if (ids == '') { alert('请选择排版公司'); return; }"
                + " if (post('addCooperation.action', {ids: ids})) { clientCallback.closeDialog(dialogName); }"
                + "}};";
        return page("选择排版公司", script, boxes.length() == 0 ? "<p>没有可选择的排版公司</p>" : boxes.toString());
    }

    private Map<String, Object> addCooperation(State.User user, Organisation org, Map<String, String> form) {
        List<Integer> ids = ids(form.get("ids"));
        if (ids.isEmpty()) {
            return result(1, "请选择排版公司");
        }
        for (Company company : org.typesettingCompanies) {
            if (ids.contains(company.id) && !company.partners.contains(orgOf(user))) {
                company.partners.add(orgOf(user));
            }
        }
        return result(0, null);
    }

    // ------------------------------------------------------------ helpers

    /** Posts a form synchronously; a refused save shows the server's message. */
    static final String COMMON_SCRIPT = ""
            + "function value(id) { return document.getElementById(id).value; }"
            + "function checked(name) { var ids = []; var boxes = document.getElementsByName(name);"
            + " for (var i = 0; i < boxes.length; i++) { if (boxes[i].checked) ids.push(boxes[i].value); } return ids.join(','); }"
            + "function post(url, params) { var body = [];"
            + " for (var k in params) body.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));"
            + " var xhr = new XMLHttpRequest(); xhr.open('POST', url, false);"
            + " xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded'); xhr.send(body.join('&'));"
            + " if (xhr.status != 200) { alert('保存失败: ' + xhr.status); return false; }"
            + " var result = JSON.parse(xhr.responseText); if (result.code != 0) { alert(result.message); return false; }"
            + " return true; }";

    private boolean allowed(HttpExchange exchange, State.User user, Integer... permissions) throws IOException {
        List<Integer> held = user.account.getPermissionsList();
        if (held != null && Arrays.stream(permissions).anyMatch(held::contains)) {
            return true;
        }
        html(exchange, 403, page("无权访问", "", "<p>当前账号无权访问此页面</p>"));
        return false;
    }

    private static int intParam(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(params.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<Integer> ids(String list) {
        List<Integer> ids = new ArrayList<>();
        if (list != null) {
            for (String id : list.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Integer.parseInt(id.trim()));
                }
            }
        }
        return ids;
    }

    private static Map<String, Object> result(int code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    static String page(String title, String script, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;font-size:13px;margin:10px}table{border-collapse:collapse;width:100%}"
                + "th,td{border:1px solid #ccc;padding:4px 8px;text-align:left}.bar{margin-bottom:8px}</style>"
                + "<script>" + script + "</script></head><body>" + body + "</body></html>";
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    static void html(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void json(HttpExchange exchange, Map<String, Object> result) throws IOException {
        Dispatcher.reply(exchange, 200, Util.getObjectMapper().writeValueAsBytes(result));
    }
}
