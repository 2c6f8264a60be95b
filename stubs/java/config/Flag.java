// Stand-in for Play services' client settings flag: an option number.
package config;

public final class Flag {
    public final int value;

    public Flag(int value) {
        this.value = value;
    }
}
