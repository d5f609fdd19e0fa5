/*
 * Runs a publisher agent and a subscriber agent in one process, joined by a local protocol on the
 * network "example". The publisher's Thermometer commits its Celsius value. The subscriber's
 * module builds a ThermometerProxy for each object whose type list matches, and passes it to
 * Subscribed. Neither agent runs a thread of its own, so main drives the traffic with manualUpdate
 * and then calls the proxy's method 0 for the Fahrenheit value.
 */
import Evsavia.Agent;
import Evsavia.Callback;
import Evsavia.LocalProtocol;
import Evsavia.ObjectsModule;

import java.nio.ByteBuffer;

/**
 * Two agents of one network: the publisher's object carries a temperature and a method that
 * converts it to Fahrenheit; the subscriber's proxy prints each state it receives and calls it.
 */
public class Example
{
	static class Thermometer extends ObjectsModule.Object
	{
		private int m_celsius;

		Thermometer()
		{
			// The subscriber's ObjectType matches on this type list, so both sides must name
			// "Thermometer".
			super("/example/thermometer", new String[] { "Thermometer" }, unsaved);
			addMethod(0, new Callback()
			{
				public boolean callback(ByteBuffer args)
				{
					// Integer arithmetic truncates: 25 gives 225/5+32 = 77, and 21 gives 189/5 =
					// 37, plus 32, which is 69. Returning true reports success.
					getMethodBuffer(4).putInt(m_celsius * 9 / 5 + 32);
					return true;
				}
			});
		}

		void publish(int celsius)
		{
			m_celsius = celsius;
			commit();
		}

		protected void serialize() { getSerializeBuffer(4).putInt(m_celsius); }
		protected void deserialize(ByteBuffer message) { m_celsius = message.getInt(); }
	}

	static class ThermometerProxy extends ObjectsModule.Proxy
	{
		ThermometerProxy(java.lang.Object src) { super(src); }

		protected void deserialize(ByteBuffer message)
		{
			System.out.println("subscriber received " + message.getInt() + " C from " + getPath());
		}

		void askFahrenheit()
		{
			// The call carries no arguments, so the context reserves no room and the argument
			// length passed below is 0.
			MethodCallContext context = getMethodCallContext(0);
			callMethod(context, 0, 0, new MethodResultCallback()
			{
				public void callback(int type, ByteBuffer reply)
				{
					System.out.println("method call " + Evsavia.Definitions.Objects.c_DX_Obj_MethodResultMessages[type]
							+ ", reply " + reply.getInt() + " F");
				}
			});
		}
	}

	public static class Subscribed implements Callback
	{
		ThermometerProxy m_proxy;
		/**
		 * The cast holds because the proxy factory given to subscribe only creates
		 * ThermometerProxy instances.
		 */
		public void callback(ObjectsModule.Proxy proxy) { m_proxy = (ThermometerProxy) proxy; }
	}

	static Agent agent(String name, ObjectsModule module)
	{
		Agent agent = new Agent();
		agent.setName(name);
		agent.setNetworkId("example");
		agent.addProtocol(new LocalProtocol());
		agent.addAppModule(module);
		agent.manualInit();
		agent.manualConnect();
		return agent;
	}

	public static void main(String[] args)
	{
		Agent publisher = agent("publisher", new ObjectsModule());
		ObjectsModule subscriberObjects = new ObjectsModule();
		Agent subscriber = agent("subscriber", subscriberObjects);

		Thermometer thermometer = new Thermometer();
		thermometer.publish(20);
		Subscribed subscribed = new Subscribed();
		subscriberObjects.subscribe(new ObjectsModule.ObjectType(new String[] { "Thermometer" },
				new ObjectsModule.NewProxyCallback()
				{
					public ObjectsModule.Proxy create(java.lang.Object pointer) { return new ThermometerProxy(pointer); }
				}), null, subscribed);
		// Both agents are updated after each change so the state can travel from publisher to
		// subscriber.
		publisher.manualUpdate(1);
		subscriber.manualUpdate(1);

		thermometer.publish(25);
		publisher.manualUpdate(1);
		subscriber.manualUpdate(1);

		// m_proxy stays null until the subscription callback has run, so this call relies on the
		// updates above.
		subscribed.m_proxy.askFahrenheit();
		thermometer.destroy();
		subscriber.manualClose();
		publisher.manualClose();
	}
}
