/*
 * Subscribes to the direct exchange fridge_actions for messages whose routing key equals the token
 * hash given to the constructor, and hands each delivery to callbacks supplied by the caller. The
 * constructor only configures the ConnectionFactory. connect opens the connection and channel and
 * starts consuming, and closeConnection closes both, so connect must run first.
 */
package com.tech.neurostore.utils.socket

import android.util.Log
import com.rabbitmq.client.CancelCallback
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DeliverCallback

class RabbitConsumer(val authTokenMD5: String) {

    private val TAG = RabbitConsumer::class.java.simpleName

    private lateinit var factory: ConnectionFactory
    private var connection: Connection? = null
    private var channel: Channel? = null

    init {
        factory = ConnectionFactory()
        factory.username = "<RABBITMQ_USERNAME>"
        factory.password = "<RABBITMQ_PASSWORD>"
        factory.host = System.getProperty("neurostore.rabbit.host", "203.0.113.10")
        factory.port = 5672
    }

    fun connect(deliveryCallback: DeliverCallback, cancelCallback: CancelCallback) {
        // The token hash is the routing key, so only its presence is logged
        Log.d(TAG, "MD5 ${if (authTokenMD5.isEmpty()) "empty" else "set"}")
        try {
            connection = factory.newConnection()
        } catch (e: Throwable) {
            Log.d(TAG, "Connection failed", e)
        }
        // A failed newConnection is only logged above. If no connection exists, the null ends up
        // here and is thrown as RabbitException.
        channel = connection?.createChannel() ?: throw RabbitException("Connection is null")

        Log.d(TAG, "Connection Created")

        channel?.exchangeDeclare("fridge_actions", "direct")

        // queueDeclare with no arguments asks the broker for a server-named, exclusive,
        // auto-delete queue, so the queue goes away with this connection.
        val queueName = channel?.queueDeclare()?.queue
        channel?.queueBind(queueName, "fridge_actions", authTokenMD5)

        // autoAck is true, so the broker treats each message as handled as soon as it is
        // delivered, before deliveryCallback has run.
        channel?.basicConsume(queueName, true, deliveryCallback, cancelCallback)
    }

    fun closeConnection() {
        Log.d(TAG, "CloseConnection")
        if (connection?.isOpen == true) {
            channel?.close()
            connection?.close()
            Log.d(TAG, "Connection Closed")
        }
    }

    class RabbitException(msg: String) : Exception(msg)
}
