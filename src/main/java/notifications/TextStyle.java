package notifications;

/** Grand texte affiché quand la notification est dépliée. */
public class TextStyle {
    public CharSequence bigText;
}
