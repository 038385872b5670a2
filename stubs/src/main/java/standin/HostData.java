// Stand-in host (not Atlassian code): the host's data file (users, projects, service desks, application links), read with Jackson 1.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The model of the host's JSON data file. Missing lists read as empty lists.
 */
public class HostData {
    /** Members of this group are Jira administrators. */
    public String adminGroup;
    public List<UserEntry> users = new ArrayList<>();
    public List<ProjectEntry> projects = new ArrayList<>();
    public List<ServiceDeskEntry> serviceDesks = new ArrayList<>();
    public List<LinkEntry> applicationLinks = new ArrayList<>();

    public static class UserEntry {
        public String name;
        public String password;
        public List<String> groups = new ArrayList<>();
    }

    public static class ProjectEntry {
        public long id;
        public String key;
        public String name;
        /** Names of the users who administer the project. */
        public List<String> admins = new ArrayList<>();
    }

    public static class ServiceDeskEntry {
        public int id;
        public long projectId;
        public PortalEntry portal;
        /** Names of the desk's agents. */
        public List<String> agents = new ArrayList<>();
    }

    public static class PortalEntry {
        public int id;
        public String name;
    }

    public static class LinkEntry {
        public String id;
        public String name;
        /** The URL users see the linked application at. */
        public String displayUrl;
        /** The base URL the host sends requests to. */
        public String url;
    }

    /**
     * Reads the data file.
     *
     * @throws IllegalArgumentException if the file cannot be read or parsed
     */
    public static HostData read(File file) {
        HostData data;
        try {
            data = new ObjectMapper().readValue(file, HostData.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read host data file " + file + ": " + e.getMessage(), e);
        }
        if (data == null) {
            throw new IllegalArgumentException("host data file " + file + " is empty");
        }
        data.fillMissingLists();
        return data;
    }

    /** The user entry with this name, or null. */
    public UserEntry user(String name) {
        for (UserEntry user : users) {
            if (user.name != null && user.name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** The project entry with this id, or null. */
    public ProjectEntry project(long id) {
        for (ProjectEntry project : projects) {
            if (project.id == id) {
                return project;
            }
        }
        return null;
    }

    /** The service desk entry with this id, or null. */
    public ServiceDeskEntry serviceDesk(int id) {
        for (ServiceDeskEntry desk : serviceDesks) {
            if (desk.id == id) {
                return desk;
            }
        }
        return null;
    }

    /** The service desk entry of the project with this id, or null. */
    public ServiceDeskEntry serviceDeskOfProject(long projectId) {
        for (ServiceDeskEntry desk : serviceDesks) {
            if (desk.projectId == projectId) {
                return desk;
            }
        }
        return null;
    }

    private void fillMissingLists() {
        users = orEmpty(users);
        projects = orEmpty(projects);
        serviceDesks = orEmpty(serviceDesks);
        applicationLinks = orEmpty(applicationLinks);
        for (UserEntry user : users) {
            user.groups = orEmpty(user.groups);
        }
        for (ProjectEntry project : projects) {
            project.admins = orEmpty(project.admins);
        }
        for (ServiceDeskEntry desk : serviceDesks) {
            desk.agents = orEmpty(desk.agents);
        }
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }
}
