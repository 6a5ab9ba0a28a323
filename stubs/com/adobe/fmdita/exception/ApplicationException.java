// Stand-in for the outside library's checked application exception; not the real class.
package com.adobe.fmdita.exception;

public class ApplicationException extends Exception {
}
