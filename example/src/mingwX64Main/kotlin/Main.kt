/*
 * Prints how many command-line arguments the program was given.
 */
package example

fun main(args: Array<String>) {
    println("${args.size} arguments")
}
