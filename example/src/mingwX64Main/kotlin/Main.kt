package example

fun main(args: Array<String>) {
    println("Hello from MSVC, ${args.size} arguments")
}
