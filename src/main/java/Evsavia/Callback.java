package Evsavia;

/* Used to mark an object as callback capable */
public interface Callback
{

}
