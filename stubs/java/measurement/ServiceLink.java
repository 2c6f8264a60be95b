// Stand-in for Firebase measurement's link to its service.
package measurement;

public class ServiceLink {
}
