// Stand-in for the platform's runtime (no such platform class): loads the parts' classes by name and runs their jobs.
package kd.bos.host;

public class Host {
    public static void main(String[] args) {
    }
}
